/**
 * An action that takes the index it works on, run on a thread of its own by CallRunner.
 */
interface IndexedAction {

	void execute(int index);
}
