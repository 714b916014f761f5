// Stand-in for a data class of the academy service's client (the online service can't be had).
// A drone registered to the signed-in user; the run totals are counted from the runs of its serial.
package com.renrinix.arsdk.aracademy;

public class ARAcademyDrone extends JsonModel
{
    String serial;
    int productId;
    int productStyle;
    String nickname = "";
    boolean optin;
    String device;
    transient int totalRuns;
    transient double totalRunsTime;

    public String getSerial()
    {
        return serial;
    }

    public void setSerial(String serial)
    {
        this.serial = serial;
    }

    public int getProductId()
    {
        return productId;
    }

    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    public int getProductStyle()
    {
        return productStyle;
    }

    public void setProductStyle(int productStyle)
    {
        this.productStyle = productStyle;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public boolean getOptin()
    {
        return optin;
    }

    public void setOptin(boolean optin)
    {
        this.optin = optin;
    }

    public int getTotalRuns()
    {
        return totalRuns;
    }

    public double getTotalRunsTime()
    {
        return totalRunsTime;
    }
}
