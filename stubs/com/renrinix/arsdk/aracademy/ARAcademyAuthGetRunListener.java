package com.renrinix.arsdk.aracademy; public interface ARAcademyAuthGetRunListener { }
