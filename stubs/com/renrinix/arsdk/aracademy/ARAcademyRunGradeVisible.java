// Stand-in for a data class of the academy service's client (the online service can't be had).
// Sent to change a run's grade and whether other pilots see it.
package com.renrinix.arsdk.aracademy;

public class ARAcademyRunGradeVisible extends JsonModel
{
    int grade;
    boolean visible;

    public void setGrade(int grade)
    {
        this.grade = grade;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
