package com.renrinix.arsdk.aracademy; public class ARAcademyRunsCluster { }
