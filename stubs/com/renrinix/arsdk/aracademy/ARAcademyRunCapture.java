// Stand-in for a data class of the academy service's client (the online service can't be had).
// A photo of a run.
package com.renrinix.arsdk.aracademy;

public class ARAcademyRunCapture extends ARAcademyRunMedia
{
}
