/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.torvolin.app.data.model

class MetaSongExternalSyntheticBackport0
