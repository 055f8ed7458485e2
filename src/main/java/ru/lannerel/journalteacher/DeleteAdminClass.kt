/*
 * Asks the repository to delete a class, passing its id as class_id.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.AdminClassDto

suspend fun deleteAdminClass(vm: MainViewModel, dto: AdminClassDto) {
    vm.repo.adminAction("class/delete", "class_id" to dto.id)
}
