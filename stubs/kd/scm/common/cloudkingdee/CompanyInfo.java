/*
 * Stand-in for the outside enterprise-information ("big data") service: a company's registered
 * data as the service returns it.
 */
package kd.scm.common.cloudkingdee;

import java.util.Date;

public class CompanyInfo {
    private String name;
    private String address;
    private String socialCreditCode;
    private Date establisDate;
    private String legalPerson;

    public CompanyInfo(String name, String socialCreditCode, String legalPerson, String address, Date establisDate) {
        this.name = name;
        this.socialCreditCode = socialCreditCode;
        this.legalPerson = legalPerson;
        this.address = address;
        this.establisDate = establisDate;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSocialCreditCode() {
        return socialCreditCode;
    }

    public Date getEstablisDate() {
        return establisDate;
    }

    public String getLegalPerson() {
        return legalPerson;
    }
}
