package seltevo.billing.server.load.bean;

/**
 * Источник данных о трафике.
 */
public class Source
{
    /**
     * Тип источника и его код.
     */
    public static enum Type
    {
        netflow(3), sflow(4);

        public final int typeId;

        private Type(int typeId)
        {
            this.typeId = typeId;
        }
    }
}
