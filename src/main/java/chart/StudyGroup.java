/*
 * Named container of studies whose identity is its group id alone.
 */
package chart;

import java.util.ArrayList;
import java.util.List;

public class StudyGroup {

    public final List m_studies = new ArrayList();
    public final String m_groupId;
    public final String m_groupName;

    public StudyGroup(String groupId, String groupName) {
        m_groupId = groupId;
        m_groupName = groupName;
    }

    public void addStudy(StudySettings settings) {
        m_studies.add(settings);
    }

    /**
     * The name is ignored, which lets the parser find and move a group in its list by id.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof StudyGroup) ? ((StudyGroup) object).m_groupId.equals(m_groupId) : false;
    }

    @Override
    public int hashCode() {
        return m_groupId.hashCode();
    }

    @Override
    public String toString() {
        return m_groupName + "(" + m_groupId + ")";
    }


    public String groupId() {
        return m_groupId;
    }

    public String groupName() {
        return m_groupName;
    }

    public List studies() {
        return m_studies;
    }
}
