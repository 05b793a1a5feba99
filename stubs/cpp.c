/* Stand-in for the video raw-data plugin's native library "cpp", which BeautyPlugin loads:
   the Kotlin stand-ins in stubs/io/agora do its work, so it holds nothing. */
