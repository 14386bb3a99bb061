/*
 * Injects intro items into record lists, counts and marks unread intros.
 */
package fyi.intro;

import java.util.List;

public interface IFYIBaseIntroManager {

    public List introsToInject(List fyiDataRecords);

    public int unReadIntrosCount();

    public boolean markNotificationRead(String id);

}
