/*
 * Plain data holder for a driver's first name, last name and phone number. Each value is stored
 * and returned unchanged, with no checks or formatting, so readers must handle nulls themselves.
 */
package com.peldafen.passenger.data.models;

public class Driver extends Model {

    private String fname;
    private String lname;
    private String phoneNumber;

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
