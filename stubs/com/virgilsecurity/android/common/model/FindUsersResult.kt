// Stand-in for E3Kit's FindUsersResult (com.virgilsecurity:ethree): the cards found, by identity.
package com.virgilsecurity.android.common.model

import com.virgilsecurity.sdk.cards.Card

class FindUsersResult : HashMap<String, Card>()
