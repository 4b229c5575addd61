/*
 * Reads one account from an XML element and then answers queries about it. fromElement lowercases
 * the required id and loads the key, domains, limits, features and duration; the query methods
 * delegate to the Domains, Limits and Features objects built there. Duration falls back to
 * DEFAULT_DURATION when it is missing, unparsable or not positive.
 */
package com.bellalix.account;

import org.jdom.Element;

class Account {

    @Override
    public String toString() {
        return "[Account id=" + id + " key=" + key + " duration=" + getDuration() + " " + domains + " " + limits + " " + features + "]";
    }

    int getDuration() {
        // A stored 0 or -5 reports 92, while a stored 30 reports 30.
        return duration <= 0 ? DEFAULT_DURATION : duration;
    }

    int getLimit(String name) {
        return limits.getLimit(name);
    }

    boolean hasFeature(String name) {
        return features.isFeatureAllowed(name);
    }

    boolean permitsLimit(String name) {
        return limits.hasLimit(name);
    }

    boolean allowsDomain(String domain) {
        return domains.isDomainAllowed(domain);
    }

    boolean hasKey(String candidate) {
        // A null key matches nothing, not even a null candidate.
        return key != null && key.equals(candidate);
    }

    String getId() {
        return id;
    }

    static Account fromElement(Element element) {
        Account account = new Account();
        String idValue = element.getAttributeValue("id");
        if(idValue == null) {
            throw new MissingAttributeException("Each account needs an id attribute");
        } else {
            // The id is lowercased, so an id of "ABC" is stored and returned as "abc".
            account.setId(idValue.toLowerCase());
            account.setKey(element.getChildText("key"));
            account.setDomains(Domains.parseDomains(element.getChild("domains")));
            account.setLimits(Limits.parseLimits(element.getChild("limits")));
            account.setFeatures(Features.parseFeatures(element.getChild("features")));

            String durationText = element.getChildText("duration");
            try {
                // A missing duration child gives null, and text like "ten" fails to parse; either
                // case falls to the catch and stores 92.
                account.setDuration(Integer.parseInt(durationText));
            } catch (Exception ex) {
                account.setDuration(DEFAULT_DURATION);
            }

            return account;
        }
    }

    private void setDuration(int duration) {
        this.duration = duration;
    }

    private void setFeatures(Features features) {
        this.features = features;
    }

    private void setLimits(Limits limits) {
        this.limits = limits;
    }

    private void setDomains(Domains domains) {
        this.domains = domains;
    }

    private void setKey(String key) {
        this.key = key;
    }

    protected void setId(String id) {
        this.id = id;
    }

    private int duration;
    private Features features;
    private Limits limits;
    private Domains domains;
    private String key;
    private String id;
    static final int DEFAULT_DURATION = 92;
}
