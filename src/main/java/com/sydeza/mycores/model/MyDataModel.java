/*
 * Holds nine strings in three name, email and phone groups, each with a plain getter and setter;
 * nothing is checked, so null or empty values pass through unchanged.
 */
package com.sydeza.mycores.model;

/**
 * One list row: nine texts, shown in this order by MyArrayAdapter.
 */
public class MyDataModel {

    /**
     * Every field stays null until its setter runs; TextView shows a null text as empty, so an
     * unset field renders as a blank line.
     */
    private String name;
    private String email;
    private String phone;
    /**
     * The second and third groups mirror the first; MyArrayAdapter writes each to its own TextView
     * id, name2 through phone3.
     */
    private String name2;
    private String email2;
    private String phone2;
    private String name3;
    private String email3;
    private String phone3;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }
}
