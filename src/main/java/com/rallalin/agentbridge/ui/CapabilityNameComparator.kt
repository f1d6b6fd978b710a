/*
 * Sorts capabilities by their name, using the natural String ordering from compareBy.
 */
package com.rallalin.agentbridge.ui

import com.rallalin.agentbridge.core.Capability

class CapabilityNameComparator : Comparator<Capability> by compareBy({ it.name })
