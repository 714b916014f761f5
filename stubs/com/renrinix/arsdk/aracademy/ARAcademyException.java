package com.renrinix.arsdk.aracademy; public class ARAcademyException extends RuntimeException { }
