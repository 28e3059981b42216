/*
 * Plain holder for one class record with a name, detail text, a visible-to-student flag, a joined
 * time and a validity count, each with a getter and setter. The fields are package-private, so
 * code in the same package can read them without the accessors. joined and visibletostudent are
 * boxed types and can be null, while validfor is a primitive int.
 */
package com.calbelio.decency;

public class ClassData {
    String classname;
    String classdetail;
    Boolean visibletostudent;
    Long joined;
    int validfor;

    public ClassData(String classname, String classdetail, Boolean visibletostudent, Long joined, int validfor) {
        this.classname = classname;
        this.classdetail = classdetail;
        this.visibletostudent = visibletostudent;
        this.joined = joined;
        this.validfor = validfor;
    }

    public int getValidfor() {
        return validfor;
    }

    public void setValidfor(int validfor) {
        this.validfor = validfor;
    }

    public Long getJoined() {
        return joined;
    }

    public void setJoined(Long joined) {
        this.joined = joined;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getClassdetail() {
        return classdetail;
    }

    public void setClassdetail(String classdetail) {
        this.classdetail = classdetail;
    }

    public Boolean getVisibletostudent() {
        return visibletostudent;
    }

    public void setVisibletostudent(Boolean visibletostudent) {
        this.visibletostudent = visibletostudent;
    }

}
