/*
 * Names three access modes: licensed, demo and blocked.
 */
package com.quavera.common

enum class ServerAccessMode {
    LICENSED,
    DEMO,
    BLOCKED,
}
