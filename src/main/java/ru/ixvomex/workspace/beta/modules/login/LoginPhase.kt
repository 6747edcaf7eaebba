/*
 * Login phases; restoring any saved phase except CREDENTIALS marks the login interrupted.
 */
package ru.ixvomex.workspace.beta.modules.login

enum class LoginPhase {
    CREDENTIALS,
    AUTHENTICATING,
    OTP,
    PROJECT
}
