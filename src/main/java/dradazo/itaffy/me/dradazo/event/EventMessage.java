/*
 * Carries a named event with an optional payload object and error. All fields are public, and the
 * shorter constructors leave the rest null.
 */
package dradazo.itaffy.me.dradazo.event;

public class EventMessage {
	// ManageFragment shows its "Check door before ARM" switch row while this is set.
	public static final boolean SHOW_CHECK_DOOR = true;
	public String name;
	public Object object;
	public Throwable error;

	public EventMessage(){
		
	}
	public EventMessage(String name, Object object){
		this.name = name;
		this.object = object;
	}
	public EventMessage(String name, Object object, Throwable error){
		this.name = name;
		this.object = object;
		this.error = error;
	}

}
