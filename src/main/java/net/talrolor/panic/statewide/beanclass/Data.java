/*
 * Holds one crime record. It has no constructor or setters, so values arrive only by mapping the
 * get_crimes JSON onto the fields by name; renaming a field detaches it from its key.
 */
package net.talrolor.panic.statewide.beanclass;

/**
 * One reported crime of the get_crimes reply; the fields carry the JSON key names.
 */
public class Data {

    private String crime_id;
    private String dbName;
    private String security_company_name;
    private String photo;
    /**
     * Coordinates are kept as the strings the reply carries, so they need parsing before any
     * numeric use.
     */
    private String lat;
    private String lng;
    private String actual;
    private String date;
    private String time;
    private String type;
    private String description;

    public String getCrime_id() {
        return crime_id;
    }

    public String getDbName() {
        return dbName;
    }

    public String getSecurity_company_name() {
        return security_company_name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getActual() {
        return actual;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
