package ru.mb.net.url;

import ru.mb.net.AnswerNet;

/**
 * Callback for ManagerNetWorker: the final answer with the object given to setObject.
 */
public interface ActionManagerUrlWorker {
	/**
	 * object is what was given to setObject, so one listener can tell its requests apart.
	 */
	void OnManagerWorkEnd(AnswerNet answerNet, Object object);
}
