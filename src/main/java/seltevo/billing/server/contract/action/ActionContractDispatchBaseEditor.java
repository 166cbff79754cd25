package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Редактор рассылки договора (таблица user_dispatch): рассылка id договора cid в элементе param
 * (id, title, email, дни недели dw, класс class_name); id = 0 - новая рассылка.
 * Свои параметры рассылки наследник добавляет в setExtraParams.
 */
public class ActionContractDispatchBaseEditor
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		Element param = createElement( rootNode, "param" );
		param.setAttribute( "id", String.valueOf( id ) );

		UserDispatch userDispatch = null;
		if( id > 0 )
		{
			PreparedStatement ps = con.prepareStatement( "SELECT class_name, title, email, params FROM user_dispatch WHERE id=? AND cid=?" );
			ps.setInt( 1, id );
			ps.setInt( 2, cid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				userDispatch = Utils.newInstance( rs.getString( 1 ), UserDispatch.class );
				if( userDispatch == null )
				{
					String className = rs.getString( 1 );
					ps.close();
					throw new BGException( "Класс рассылки не найден: " + className );
				}
				userDispatch.setParams( rs.getString( 4 ) );
				param.setAttribute( "class_name", rs.getString( 1 ) );
				param.setAttribute( "title", rs.getString( 2 ) );
				param.setAttribute( "email", rs.getString( 3 ) );
				param.setAttribute( "dw", new MaskUtils( 1, 7 ).longToString( Utils.parseLong( userDispatch.getParam( "dw", "" ), 0 ) ) );
			}
			ps.close();
			if( userDispatch == null )
			{
				throw new BGException( "Рассылка не найдена: " + id );
			}
		}

		setExtraParams( param, userDispatch );
	}

	/**
	 * Дополнительные данные редактора под param; userDispatch - null у новой рассылки.
	 */
	protected void setExtraParams( Element param, UserDispatch userDispatch )
	{
	}
}
