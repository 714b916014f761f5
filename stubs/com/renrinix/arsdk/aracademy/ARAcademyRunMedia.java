package com.renrinix.arsdk.aracademy; public class ARAcademyRunMedia { }
