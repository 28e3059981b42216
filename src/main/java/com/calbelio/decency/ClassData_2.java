/*
 * Holds one subscribed class in the same shape as ClassData, and ClassAdapter_2 binds one row per
 * instance. The adapter reads joined as epoch milliseconds and validfor as a number of days, which
 * it compares with the days elapsed since joining. It also reads classdetail directly through the
 * package-private field and passes it on as the class id.
 */
package com.calbelio.decency;

public class ClassData_2 {
    String classname;
    String classdetail;
    Boolean visibletostudent;
    Long joined;
    int validfor;

    public ClassData_2(String classname, String classdetail, Boolean visibletostudent, Long joined, int validfor) {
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
