// Stand-in for a data class of the academy service's client (the online service can't be had).
// The recorded flight of a run, read from the uploaded run file.
package com.renrinix.arsdk.aracademy;

import java.util.ArrayList;

public class ARAcademyRunDetails extends JsonModel
{
    int productId;
    int productAccessory;
    ArrayList<ARAcademyRunDetailData> detailsData = new ArrayList<>();

    public int getProductId()
    {
        return productId;
    }

    public int getProductAccessory()
    {
        return productAccessory;
    }

    public ArrayList<ARAcademyRunDetailData> getDetailsData()
    {
        return detailsData;
    }
}
