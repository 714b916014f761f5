/*
 * Possible outcomes of saving a profile.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

public enum PROFILE_SAVE_ERROR_ENUM
{
    NO_ERROR,
    GENERIC_ERROR,
    EMAIL_FORMAT,
    WEBSITE_FORMAT
}
