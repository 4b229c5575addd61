package com.bellalix.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds a named file as a path (absolute, or relative to the working folder),
 * else on the class path.
 */
public class ResourceFinder {
  private final String name;
  private File file;
  private URL url;

  ResourceFinder(String name) {
    this.name = name;
    File path = new File(name);
    if (path.isFile()) {
      file = path.getAbsoluteFile();
    } else {
      url = ResourceFinder.class.getClassLoader().getResource(name);
      if (url != null && "file".equals(url.getProtocol())) {
        try {
          file = new File(url.toURI());
        } catch (URISyntaxException use) {
          file = null;
        }
      }
    }
  }

  /** Returns the folder that holds the file, or null when it is not a file. */
  String getDirectory() {
    return file == null ? null : file.getParent();
  }

  /** Returns the file's modification time, or 0 when it is not known. */
  long lastModified() {
    return file == null ? 0 : file.lastModified();
  }

  /** Opens the file. */
  InputStream getInputStream() throws IOException {
    if (file != null) {
      return new FileInputStream(file);
    }
    if (url != null) {
      return url.openStream();
    }
    throw new FileNotFoundException(name + " was found neither as a path nor on the class path");
  }
}
