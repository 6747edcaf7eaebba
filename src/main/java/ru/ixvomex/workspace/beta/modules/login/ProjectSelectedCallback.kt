/*
 * Function-object adapter that passes each project string, unchanged, to the view model's
 * onProjectSelected.
 */
package ru.ixvomex.workspace.beta.modules.login

internal class ProjectSelectedCallback(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(project: String) {
        viewModel.onProjectSelected(project)
    }
}
