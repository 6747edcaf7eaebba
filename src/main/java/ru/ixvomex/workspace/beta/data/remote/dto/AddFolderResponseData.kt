package ru.ixvomex.workspace.beta.data.remote.dto

/**
 * Creating a folder answers with the created folder.
 */
typealias AddFolderResponseData = FolderResponseData
