package com.rallalin.agentbridge.ui

import com.rallalin.agentbridge.auth.AuthClient

/** Sign out from the channels area. */
private suspend fun channelsSignOut(auth: AuthClient) = auth.signOut()
