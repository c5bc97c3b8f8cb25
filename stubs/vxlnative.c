/* Stand-in for libvxlnative.so, the Voxel engine that streams a session: it cannot be had.
 * VoxelSDK only needs System.loadLibrary("vxlnative") to succeed, so this library is empty. */
