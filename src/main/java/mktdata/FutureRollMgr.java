/*
 * Lazily created single instance holding a first-in, first-out queue of prompt messages: add
 * appends, getPrompt peeks at the head, and pop removes it.
 */
package mktdata;

import contract.PromptMessage;

import java.util.Vector;

public class FutureRollMgr {
	
	public Vector m_prompts = new Vector();
	public static FutureRollMgr s_instance;
	
	public static FutureRollMgr instance() {
		if (s_instance == null) {
			s_instance = new FutureRollMgr();
		}
		return s_instance;
	}
	
	public void add(PromptMessage prompt) {
		m_prompts.addElement(prompt);
	}
	
	public PromptMessage getPrompt() {
		if (m_prompts.isEmpty()) {
			return null;
		} else {
			return (PromptMessage)m_prompts.elementAt(0);
		}
	}
	
	/**
	 * Returns whether prompts remain after removal; an empty queue gives false.
	 */
	public boolean pop() {
		if (!m_prompts.isEmpty() ) {
			m_prompts.removeElementAt(0);
		}
		
		return !m_prompts.isEmpty();
	}
}
