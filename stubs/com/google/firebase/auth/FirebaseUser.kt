// Stand-in for Firebase Auth's signed-in user: sign-in services are not rebuilt here, the user is just its id.
package com.google.firebase.auth

class FirebaseUser(val uid: String)
