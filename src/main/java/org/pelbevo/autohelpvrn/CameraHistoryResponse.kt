/*
 * Response listing cameras added, removed and modified, with a status and an optional change date.
 */
package org.pelbevo.autohelpvrn

data class CameraHistoryResponse(
    val status: String,
    val date: String?,       // Дата изменения
    val added: List<Camera>,    // Добавленные
    val removed: List<Camera>,  // Удаленные
    val modified: List<Camera>  // Измененные
)
