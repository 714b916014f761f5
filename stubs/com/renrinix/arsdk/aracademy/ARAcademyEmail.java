package com.renrinix.arsdk.aracademy; public class ARAcademyEmail { }
