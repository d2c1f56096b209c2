/*
 * Second step after MessageReceivedTask: passes its service and message to
 * YoFirebaseMessagingService.dispatchMessage, which shows the notification.
 */
package yo.host.service;

import rs.core.CoreRunnable;

class DispatchMessageTask implements CoreRunnable {
    final MessageReceivedTask receivedTask;

    DispatchMessageTask(MessageReceivedTask messageReceivedTask) {
        receivedTask = messageReceivedTask;
    }

    @Override
    public void run() {
        YoFirebaseMessagingService.dispatchMessage(receivedTask.service, receivedTask.message);
    }
}
