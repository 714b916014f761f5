package com.renrinix.arsdk.aracademy; public interface ARAcademyAuthGetPilotByUsernameListener { }
