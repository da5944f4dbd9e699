/*
 * Declares an interface with no members, so it serves only as a shared type.
 */
package com.quavera.ui

interface UiWebController
