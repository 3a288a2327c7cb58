/*
 * Callback through which a finished network request delivers its AnswerNet result.
 */
package ru.mb.net.url;

import ru.mb.net.AnswerNet;

public interface ActionUrlWorker {
	void OnNetAnswer(AnswerNet answerNet);
}
