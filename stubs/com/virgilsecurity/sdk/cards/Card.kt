// Stand-in for the Virgil SDK's Card (com.virgilsecurity.sdk:sdk): an identity and its public key, as
// the in-memory card directory of the E3Kit stand-in holds them.
package com.virgilsecurity.sdk.cards

import java.security.PublicKey

class Card(val identity: String, internal val publicKey: PublicKey)
