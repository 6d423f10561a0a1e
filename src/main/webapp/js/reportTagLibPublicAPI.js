/*
 * Functions of the reporting tag library for the page's own script (needs reportTagLib.js).
 */

/*
 * Runs report NAME again, with the current values of its prompts: the prompt form of the
 * repositoryItemPrompt tag (repositoryPromptsForm_NAME), the prompt tags with a promptId for it
 * and its sourceLinkPrompts. Where the report's island names a JSExecuteMethod (jobs: executeJob;
 * stored items: viewAllRepositoryItems) that function runs instead.
 */
function executeReport(name) {
	tagLibExecute(name, null);
}
