// Stand-in for a data class of the academy service's client (the online service can't be had).
// A photo or video link of a run (sent to add one; ARAcademyRunCapture and ARAcademyRunVideo are the stored ones).
package com.renrinix.arsdk.aracademy;

import org.json.JSONObject;

public class ARAcademyRunMedia extends JsonModel
{
    String url;
    String filename;
    boolean visible;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public static JSONObject generateRequest(ARAcademyRunMedia media)
    {
        return media.toJson();
    }
}
