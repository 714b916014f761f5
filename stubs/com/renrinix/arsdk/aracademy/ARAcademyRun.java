// Stand-in for a data class of the academy service's client (the online service can't be had).
// A run (one flight) as uploaded to the service. Date is yyyyMMddHHmmss, times are in ms; a position
// of 500/500 means none.
package com.renrinix.arsdk.aracademy;

import org.json.JSONObject;

import java.util.ArrayList;

public class ARAcademyRun extends JsonModel
{
    int id;
    String uuid;
    String user;
    String avatar;
    String date;
    int productId;
    int productStyle;
    String controllerModel;
    int crash;
    int grade;
    boolean visible;
    boolean gpsAvailable;
    double gpsLatitude = 500;
    double gpsLongitude = 500;
    int runTime;
    int totalRunTime;
    ArrayList<ARAcademyRunCapture> captures = new ArrayList<>();
    ArrayList<ARAcademyRunVideo> videos = new ArrayList<>();

    public ARAcademyRun()
    {
    }

    /** Reads the JSON of generateRequest, with the "captures" and "videos" arrays when present. */
    public ARAcademyRun(JSONObject json)
    {
        read(json);
    }

    /** The run's JSON without its captures and videos. */
    public static JSONObject generateRequest(ARAcademyRun run)
    {
        JSONObject json = run.toJson();
        json.remove("captures");
        json.remove("videos");
        return json;
    }

    public int getId()
    {
        return id;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getUser()
    {
        return user;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public String getDate()
    {
        return date;
    }

    public int getProductId()
    {
        return productId;
    }

    public int getProductStyle()
    {
        return productStyle;
    }

    public String getControllerModel()
    {
        return controllerModel;
    }

    public int getCrash()
    {
        return crash;
    }

    public int getGrade()
    {
        return grade;
    }

    public void setGrade(int grade)
    {
        this.grade = grade;
    }

    public boolean getVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean getGpsAvailable()
    {
        return gpsAvailable;
    }

    public double getGpsLatitude()
    {
        return gpsLatitude;
    }

    public double getGpsLongitude()
    {
        return gpsLongitude;
    }

    public int getRunTime()
    {
        return runTime;
    }

    public int getTotalRunTime()
    {
        return totalRunTime;
    }

    public ArrayList<ARAcademyRunCapture> getCaptures()
    {
        return captures;
    }

    public ArrayList<ARAcademyRunVideo> getVideos()
    {
        return videos;
    }
}
