// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyPostResetPasswordListener
{
    void onPostResetPasswordResponse(ARACADEMY_ERROR_ENUM error, ARAcademyResetPassword resetPassword);
}
