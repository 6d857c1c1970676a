// Stand-in for E3Kit's DerivedPasswords (com.virgilsecurity:ethree): two passwords made from one.
package com.virgilsecurity.android.common.model

data class DerivedPasswords(val loginPassword: String, val backupPassword: String)
