/* Stand-in for the SDK's native libraries that MainApplication loads: the build compiles this
 * empty file into each lib<name>.so (target/native) so that System.loadLibrary succeeds. */
void renrinix_native_stand_in(void) {}
