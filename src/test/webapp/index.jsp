<%@ taglib prefix="g" uri="http://cj.com/gcal" %>
<g:link text="Group Meeting" dateStart="2008-04-26" timeStart="13:00" timeEnd="15:00" details="Don't miss it." location="Room 136" name="Example & Co"/>
<g:link text="Party" dateStart="08/4/6" dateEnd="2008-4-7" site="/events.jsp?id=1" className='big "x"' rel="a<b" style="color:red;x&y"> Bring <b>cake</b>
</g:link>
<g:link text="Fallback <b>&" dateStart="2008" timeStart="09:30" site="http://example.com/a?b=1#c">
</g:link>
