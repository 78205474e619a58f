package firebasecore

import com.google.firebase.FirebaseApp

object FirebaseCoreRegistry {
    val instances = HashMap<String, FirebaseApp>()
}
