package com.peldafen.passenger.data.models;

/**
 * A company offering a vehicle type as an alternative. It carries its own company id, which the
 * vehicle list groups by.
 */
public class Supplier extends Model {

    private String companyId;
    private Integer amount;
    private String etp;
    private String logo;

    @Override
    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getEtp() {
        return etp;
    }

    public void setEtp(String etp) {
        this.etp = etp;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
