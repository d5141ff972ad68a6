// Stand-in for the common library's Person: a profile kept in the local persons store (Extractor).
package com.teltano.stimart.common.models;

import java.util.Date;

public class Person {

    public static Person currentPerson;

    /** Equal to the texts of R.string.sex_m and R.string.sex_f. */
    public static final String sexm = "M";
    public static final String sexf = "F";

    private int id = -1;
    private final String firstName;
    private final String name;
    private Date birthdate;
    private final String sex;
    private String iconResourceName;

    public Person(String firstName, String name, Date birthdate, String sex) {
        this.firstName = firstName;
        this.name = name;
        this.birthdate = birthdate;
        this.sex = sex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public String getSex() {
        return sex;
    }

    public boolean isMale() {
        return sexm.equals(sex);
    }

    /** Animators come from the platform server's accounts, which its stand-in never gives. */
    public boolean isAnimator() {
        return false;
    }

    /** The platform server stand-in stores no person, so none has a server id. */
    public int getServerId() {
        return -1;
    }

    public String getIconResourceName() {
        return iconResourceName;
    }

    public void setIconResourceName(String iconResourceName) {
        this.iconResourceName = iconResourceName;
    }

    @Override
    public String toString() {
        return firstName + " " + name + " (id " + id + ", " + sex + ", " + birthdate + ")";
    }
}
