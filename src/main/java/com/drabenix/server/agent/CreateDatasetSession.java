/*
 * A Session subclass that keeps its own idle time, transaction flag, active Xid, security group
 * list, session id, user and system-mode flag in plain fields. Every lifecycle, state and
 * local-session method here only calls the Session version. Of these, release, flagForTermination
 * and acquire also lock this object, the same monitor used by the idle-time getter and setter. The
 * other fields are read and written without any lock.
 */
package com.drabenix.server.agent;

import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.groups.Group;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.LocalSession;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionState;
import com.drabenix.server.session.SessionStateType;
import com.drabenix.server.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.Xid;

public class CreateDatasetSession extends Session
{
    /**
     * Since isIdle tests for a value above zero, a new session counts as idle until setIdleTime
     * stores zero or a negative value.
     */
    private static final long DEFAULT_IDLE_TIME = 10000;
    private long m_idleTime = DEFAULT_IDLE_TIME;
    private boolean m_inTransaction = false;
    private Xid m_activeXid;
    /**
     * A raw list that takes Group objects from addSecurityGroup and allows duplicates;
     * getSecurityGroups returns this same list, so changes a caller makes to it change the
     * session's groups.
     */
    private List m_securityGroups = new ArrayList();
    private SessionId m_sessionId = new SessionId(10);
    private User m_user;
    private boolean m_inSystemMode;
    
    public CreateDatasetSession()
    {
        // Replaces the SessionId built in the field initializer, so getSessionId returns null
        // until setSessionId is called.
        m_sessionId = null;
        m_user = null;
        
        m_inSystemMode = false;
    }
    
    /**
     * Reads through the synchronized getter, so it sees a value stored by setIdleTime on another
     * thread. For example, after setIdleTime(0) it returns false.
     */
    public boolean isIdle()
    {
        return getIdleTime() > 0;
    }
    
    public synchronized long getIdleTime()
    {
        return m_idleTime;
    }
    
    public synchronized void setIdleTime(long idleTime)
    {
        m_idleTime = idleTime;
    }
    
    public boolean isInTransaction()
    {
        return m_inTransaction;
    }
    
    public void setIsInTransaction(boolean inTransaction)
    {
        m_inTransaction = inTransaction;
    }
    
    public void setActiveXid(Xid xid)
    {
        m_activeXid = xid;
    }
    
    public Xid getActiveXid()
    {
        return m_activeXid;
    }
    
    public List getSecurityGroups()
    {
        return m_securityGroups;
    }
    
    public void addSecurityGroup(Group group)
    {
        m_securityGroups.add(group);
    }
    
    public void removeSecurityGroup(Group group)
    {
        // List.remove drops only the first equal element, so a group added twice stays listed once
        // after one removal.
        m_securityGroups.remove(group);
    }
    
    public void clearSecurityGroups()
    {
        m_securityGroups.clear();
    }
    
    public SessionId getSessionId()
    {
        return m_sessionId;
    }
    
    public void setSessionId(SessionId sessionId)
    {
        m_sessionId = sessionId;
    }
    
    public User getUser()
    {
        return m_user;
    }
    
    public void setUser(User user)
    {
        m_user = user;
    }
    
    /**
     * Synchronized on this session, so it cannot run at the same time as acquire,
     * flagForTermination or the idle-time accessors.
     */
    synchronized public void release()
        throws SessionException
    {
        super.release();
    }
    
    synchronized public void flagForTermination()
        throws SessionException
    {
        super.flagForTermination();
    }
    
    public void registerLocalSession(LocalSession localSession)
        throws IllegalArgumentException
    {
        super.registerLocalSession(localSession);
    }
    
    public boolean isLocalSessionRegistered(LocalSession localSession)
    {
        return super.isLocalSessionRegistered(localSession);
    }
    
    public LocalSession getLocalSessionById(Object id)
    {
        return super.getLocalSessionById(id);
    }
    
    public void setCurrentLocalSession(Object id)
    {
        super.setCurrentLocalSession(id);
    }
    
    public LocalSession getCurrentLocalSession()
    {
        return super.getCurrentLocalSession();
    }
    
    public void removeLocalSession(LocalSession localSession)
    {
        super.removeLocalSession(localSession);
    }
    
    public boolean isCurrentlyAcquired()
    {
        return super.isCurrentlyAcquired();
    }
    
    public boolean isCompletelyReleased()
    {
        return super.isCompletelyReleased();
    }
    
    public boolean isFlaggedForTermination()
    {
        return super.isFlaggedForTermination();
    }
    
    public boolean isTerminated()
    {
        return super.isTerminated();
    }
    
    /**
     * Nothing in this class clears the flag again, so once entered the session stays in system
     * mode.
     */
    public void enterSystemMode()
    {
        m_inSystemMode = true;
    }
    
    public boolean isInSystemMode()
    {
        return m_inSystemMode;
    }
    
    public SessionStateType getSessionState()
    {
        return super.getSessionState();
    }
    
    public ActiveSessionList getActiveSessionList()
    {
        return super.getActiveSessionList();
    }
    
    protected synchronized void acquire()
        throws SessionException
    {
        super.acquire();
    }
    
    /**
     * Any ActiveSessionListFullException or ActiveSessionListClosedException from the Session
     * version reaches the caller unchanged.
     */
    protected void changeState( SessionState newState )
        throws ActiveSessionListFullException, ActiveSessionListClosedException
    {
        super.changeState(newState);
    }
}
