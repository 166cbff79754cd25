/*
 * A system event raised for a module and user, built through SystemEvent's two-argument
 * constructor; the empty constructor serves XML binding.
 */
package ru.seltevo.bgbilling.modules.call.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.SystemEvent;

@XmlRootElement
public class NasListModifiedEvent
    extends SystemEvent
{
    private static final long serialVersionUID = 5008090886063926276L;

    public NasListModifiedEvent()
    {
    }

    public NasListModifiedEvent( int moduleId, int userId )
    {
        super(moduleId, userId);
    }
}
