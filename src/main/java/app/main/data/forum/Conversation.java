package app.main.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
	public String id;
	public String authorId;
	public String title;
	// participants by user id, each a struct with "username" (bytes) and "icon_url"
	public HashMap<String, Object> authorInfo;
	public Date date;
}
