/*
 * Wraps one script Function together with a BeanShell Interpreter that lives as long as the
 * instance. eval binds variables into the interpreter's namespace and runs the whole script text.
 * Methods and variables the script defines stay in that namespace, so invoke can call them only
 * after an eval. Output and error streams are reset on every call. DeprecatedCheker scans the
 * script source as text for calls to deprecated methods on objects held in interpreter variables.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import seltevo.billing.server.script.bean.Function;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;

import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Код функции (или библиотеки) скрипта со своим интерпретатором BeanShell.
 */
public class ScriptInstance
{
	private final Function script;
	/**
	 * Keeps its state between calls: variables from an earlier eval remain unless a later call
	 * sets the same name.
	 */
	private final Interpreter interpreter = new Interpreter();

	public ScriptInstance( Function script )
	{
		this.script = script;
	}

	/**
	 * Выполняет весь код с переменными setup, con, conSlave и event.
	 */
	public Object eval( PrintStream out, PrintStream err, DefaultServerSetup setup, Connection con, Connection conSlave, Object event )
		throws EvalError
	{
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put( "setup", setup );
		vars.put( "con", con );
		vars.put( "conSlave", conSlave );
		vars.put( "event", event );
		// All four names are always bound, even when their value is null.
		return eval( out, err, vars );
	}

	/**
	 * Выполняет весь код с данными переменными (null - без переменных).
	 */
	public Object eval( PrintStream out, PrintStream err, Map<String, Object> vars )
		throws EvalError
	{
		interpreter.setOut( out );
		interpreter.setErr( err );
		if( vars != null )
		{
			for( Map.Entry<String, Object> var : vars.entrySet() )
			{
				interpreter.set( var.getKey(), var.getValue() );
			}
		}
		// The title is passed as the source name, so BeanShell errors point to this script.
		return interpreter.eval( new StringReader( script.getScript() ), interpreter.getNameSpace(), script.getTitle() );
	}

	/**
	 * Вызывает метод, определённый кодом при выполнении.
	 */
	public Object invoke( String method, Object[] args, PrintStream out, PrintStream err )
		throws EvalError
	{
		interpreter.setOut( out );
		interpreter.setErr( err );
		// Throws EvalError if no earlier eval defined the method.
		return interpreter.getNameSpace().invokeMethod( method, args, interpreter );
	}

	public Interpreter getInterpreter()
	{
		return interpreter;
	}

	public Function getScript()
	{
		return script;
	}

	@Override
	public String toString()
	{
		return "id=" + script.getId() + " title=" + script.getTitle();
	}

	/**
	 * Ищет в коде вызовы устаревших (@Deprecated) методов у объектов из переменных интерпретатора.
	 */
	public static class DeprecatedCheker
	{
		/**
		 * Expects an interpreter that has already run the script, since it reads the variables the
		 * script set.
		 */
		public static void checkOnDeprecated( Interpreter interpreter, ScriptInstance instance, StringBuilder warnings )
		{
			String code = instance.getScript().getScript();
			for( String name : interpreter.getNameSpace().getVariableNames() )
			{
				Object value;
				try
				{
					value = interpreter.get( name );
				}
				catch( EvalError e )
				{
					continue;
				}
				// Null values and BeanShell primitives have no Java methods to check.
				if( value == null || value instanceof Primitive )
				{
					continue;
				}
				// метод устарел, только если устарели все его перегрузки
				Map<String, Boolean> deprecated = new HashMap<String, Boolean>();
				for( Method method : value.getClass().getMethods() )
				{
					Boolean old = deprecated.get( method.getName() );
					// With two overloads of foo, one deprecated, the first gives true or false and
					// the second ANDs it down to false; only all-deprecated overloads stay true.
					// getMethods includes inherited public methods.
					deprecated.put( method.getName(), ( old == null || old ) && method.isAnnotationPresent( Deprecated.class ) );
				}
				for( Map.Entry<String, Boolean> method : deprecated.entrySet() )
				{
					// A plain text match on "name.method(": a call written with a space before the
					// parenthesis, or through another reference, is not found.
					if( method.getValue() && code.contains( name + "." + method.getKey() + "(" ) )
					{
						warnings.append( "Вызов устаревшего метода " ).append( name ).append( '.' ).append( method.getKey() ).append( "()\n" );
					}
				}
			}
		}
	}
}
