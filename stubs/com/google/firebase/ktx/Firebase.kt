// Stand-in for Firebase KTX: the receiver object of the Firebase extension properties.
package com.google.firebase.ktx

object Firebase
