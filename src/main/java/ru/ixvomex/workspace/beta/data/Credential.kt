/*
 * Two credential kinds, each carrying its own fixed storageSuffix string.
 */
package ru.ixvomex.workspace.beta.data

enum class Credential(val storageSuffix: String) {
    ACCESS_TOKEN("access_token"),
    REFRESH_TOKEN("refresh_token"),
}
