/*
 * Immutable value for one security company, built once with all five strings and read through its
 * getters.
 */
package net.talrolor.panic.statewide.beanclass;

/**
 * One security company of the server's list.
 */
public class CompaniesModel {

    private final String companyName;
    private final String isResponderPartner;
    private final String companyImage;
    private final String country;
    private final String phoneNumber;

    public CompaniesModel(String companyName, String isResponderPartner, String companyImage, String country, String phoneNumber) {
        this.companyName = companyName;
        this.isResponderPartner = isResponderPartner;
        this.companyImage = companyImage;
        this.country = country;
        this.phoneNumber = phoneNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Kept as the server's string, not a boolean, so callers compare its text.
     */
    public String getIsResponderPartner() {
        return isResponderPartner;
    }

    public String getCompanyImage() {
        return companyImage;
    }
}
