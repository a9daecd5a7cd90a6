// Stand-in for Google Play services location's LocationCallback: the app only keeps a nullable
// reference of this type and never registers one for updates, so it has no members here.
package com.google.android.gms.location

abstract class LocationCallback
