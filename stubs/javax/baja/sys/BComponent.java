// Stand-in for the station host's javax.baja.sys.BComponent: slot values, the component tree,
// starting and stopping, actions, topics and links. A plain BComponent serves as a station's root.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BComponent
  extends BValue
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

  /** Each component-valued property gets a fresh instance of its default, as its child. */
  public BComponent()
  {
    for (Property p : getType().properties)
    {
      if (!(p.defaultValue instanceof BComponent)) continue;
      try
      {
        BComponent child = ((BComponent)p.defaultValue).getClass().getDeclaredConstructor().newInstance();
        add(p.getName(), child);
        values.put(p, child);
      }
      catch(ReflectiveOperationException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Slots
//////////////////////////////////////////////////////////////////////////

  public static Property newProperty(int flags, Object defaultValue, BFacets facets) { return new Property(flags, defaultValue); }
  public static Action newAction(int flags, BFacets facets) { return new Action(flags); }
  public static Topic newTopic(int flags, BFacets facets) { return new Topic(flags); }

  public Object get(Property p) { return values.getOrDefault(p, p.defaultValue); }

  public void set(Property p, Object v, Context cx)
  {
    values.put(p, v);
    changed(p, cx);
  }

  public String getString(Property p) { return (String)get(p); }
  public void setString(Property p, String v, Context cx) { set(p, v, cx); }
  public int getInt(Property p) { return (Integer)get(p); }
  public void setInt(Property p, int v, Context cx) { set(p, v, cx); }
  public boolean getBoolean(Property p) { return (Boolean)get(p); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, v, cx); }

  public void changed(Property p, Context cx) {}

//////////////////////////////////////////////////////////////////////////
// Tree
//////////////////////////////////////////////////////////////////////////

  public void add(String name, BComponent child)
  {
    if (!child.isParentLegal(this)) throw new IllegalArgumentException(child.getType() + " is not legal under " + getType());
    child.name = name;
    child.parent = this;
    children.add(child);
  }

  public boolean isParentLegal(BComponent parent) { return true; }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (BComponent c : children) if (cls.isInstance(c)) list.add(cls.cast(c));
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

  public String toPathString() { return parent == null ? "" : parent.toPathString() + "/" + name; }

//////////////////////////////////////////////////////////////////////////
// Running
//////////////////////////////////////////////////////////////////////////

  /** Starts this component and then the components under it. */
  public void start()
    throws Exception
  {
    running = true;
    started();
    for (BComponent c : children) c.start();
  }

  /** Stops the components under this one and then this one. */
  public void stop()
    throws Exception
  {
    for (BComponent c : children) c.stop();
    running = false;
    stopped();
  }

  public boolean isRunning() { return running; }
  public void started() throws Exception {}
  public void stopped() throws Exception {}

//////////////////////////////////////////////////////////////////////////
// Actions, topics and links
//////////////////////////////////////////////////////////////////////////

  /** An async action (flag 16) goes through post(); any other runs at once. */
  public void invoke(Action a, BValue arg, Context cx)
  {
    if ((a.flags & ASYNC) != 0) post(a, arg, cx);
    else new Invocation(this, a, arg, cx).run();
  }

  /** The host's queue for async actions: this stand-in runs them at once. */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    new Invocation(this, a, arg, cx).run();
    return null;
  }

  public void fire(Topic t, BValue event, Context cx)
  {
    for (Link l : links) if (l.topic == t) l.target.invoke(l.action, event, cx);
  }

  /** Makes each fire of the source's topic invoke the action on this component. */
  public void linkTo(String name, BComponent source, Topic topic, Action action)
  {
    source.links.add(new Link(this, topic, action));
  }

  private record Link(BComponent target, Topic topic, Action action) {}

  static final int ASYNC = 16;

  private final Map<Property, Object> values = new ConcurrentHashMap<>();
  private final List<BComponent> children = new CopyOnWriteArrayList<>();
  private final List<Link> links = new CopyOnWriteArrayList<>();
  private BComponent parent;
  private String name;
  private volatile boolean running;
}
