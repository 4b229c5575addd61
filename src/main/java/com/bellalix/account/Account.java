package com.bellalix.account;

import org.jdom.Element;

class Account {

    @Override
    public String toString() {
        try {
            return "[Account id=" + id + " key=" + key + " duration=" + getDuration() + " " + domains + " " + limits + " " + features + "]";
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    int getDuration() {
        try {
            return duration <= 0 ? 92 : duration;
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    int getLimit(String name) {
        try {
            return limits.getLimit(name);
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    boolean hasFeature(String name) {
        try {
            return features.isFeatureAllowed(name);
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    boolean permitsLimit(String name) {
        try {
            return limits.hasLimit(name);
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    boolean allowsDomain(String domain) {
        try {
            return domains.isDomainAllowed(domain);
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    boolean hasKey(String candidate) {
        try {
            return key != null && key.equals(candidate);
        } catch (AccountRuntimeException ex) {
            throw ex;
        }
    }

    String getId() {
        return id;
    }

    static Account fromElement(Element element) {
        try {
            Account account = new Account();
            String idValue = element.getAttributeValue("id");
            if(idValue == null) {
                throw new MissingAttributeException("Each account needs an id attribute");
            } else {
                account.setId(idValue.toLowerCase());
                account.setKey(element.getChildText("key"));
                account.setDomains(Domains.parseDomains(element.getChild("domains")));
                account.setLimits(Limits.parseLimits(element.getChild("limits")));
                account.setFeatures(Features.parseFeatures(element.getChild("features")));

                String durationText = element.getChildText("duration");
                try {
                    account.setDuration(Integer.parseInt(durationText));
                } catch (Exception ex) {
                    account.setDuration(92);
                }

                return account;
            }
        } catch (AccountRuntimeException ex) {
            throw ex;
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
